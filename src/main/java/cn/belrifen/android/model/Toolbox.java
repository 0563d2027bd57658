package cn.belrifen.android.model;

/**
 * Toolbox entry: one tool of the toolbox grid.
 */
public class Toolbox {
    /** header text; tools of one type share a section */
    private String toolType;
    private String toolName;
    /** drawable resource id */
    private int toolIcon;
    /** header section number */
    private int section;

    /**
     * Nothing here ties toolType to section. Tools of one type must be given the same section
     * number by the caller.
     */
    public String getToolType() {
        return toolType;
    }

    public void setToolType(String toolType) {
        this.toolType = toolType;
    }

    public String getToolName() {
        return toolName;
    }

    public void setToolName(String toolName) {
        this.toolName = toolName;
    }

    public int getToolIcon() {
        return toolIcon;
    }

    /**
     * Must be a drawable resource id, not a bitmap or an index.
     */
    public void setToolIcon(int toolIcon) {
        this.toolIcon = toolIcon;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }
}
