// Compile-only stand-in for an outside library's pipeline result message (dead path in this app).
package pipeline;

public class PipelineResult {
    public static PipelineResult getDefaultInstance() {
        return null;
    }

    public byte[] toByteArray() {
        return null;
    }
}
