// Compile-only stand-in for an outside library's store transaction function (dead path in this app).
package eventstore;

public interface StoreFunction {
    Object queryEvents(Object db);
}
