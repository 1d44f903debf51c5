package ru.lanbetor.svace.settings;

/**
 * Class for correct loading of warn-*.xml for new experimental tools,
 * because DetectionTool is enum, so we can't add new tools for loading without changing main svace code
 */
public class DetectionToolForConfig implements WarnTypePropSpecifier {
    /**
     * Wrapper that registers a tool and its language without the check done by
     * DetectionTool.apply.
     */
    private final DetectionTool tool;

    public DetectionToolForConfig(DetectionTool tool) {
        this.tool = tool;
    }

    @Override
    public void apply(WarnTypeSpecifiersBuilder warn) {
        // Calls applyImpl instead of apply, so checkTool is skipped for tools loaded from XML.
        tool.applyImpl(warn);
    }
}
