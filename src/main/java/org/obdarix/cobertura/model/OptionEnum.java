package org.obdarix.cobertura.model;

/**
 * <p>
 * Agent option names, as written in the agent args
 * </p>
 */
public enum OptionEnum {

    /**
     * Names are matched exactly; "include" is refused.
     */
    INCLUDES("includes"),
    EXCLUDES("excludes"),
    OUTPUT("output"),
    PORT("port");

    private final String name;

    OptionEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
