// Stand-in for the outside dependency-injection library: supplies an object on request.
package source;

public interface InstanceSource {
    Object get();
}
