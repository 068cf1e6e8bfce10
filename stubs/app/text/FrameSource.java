// Stand-in for the outside recogniser library's result: all text recognised in one image.
package app.text;

import java.util.List;

public final class FrameSource {
    public final List<TextBlock> blocks;

    public FrameSource(List<TextBlock> blocks) { this.blocks = blocks; }
}
