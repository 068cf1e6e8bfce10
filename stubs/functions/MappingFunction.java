// Compile-only stand-in for an outside library's mapping function (dead path in this app).
package functions;

public class MappingFunction {
    public MappingFunction(int kind) {
    }
}
