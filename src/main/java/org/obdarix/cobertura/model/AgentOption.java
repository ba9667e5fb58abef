package org.obdarix.cobertura.model;

/**
 * <p>
 * One parsed agent option, e.g. an include rule or the port
 * </p>
 */
public class AgentOption {

    private final String name;
    private final String value;

    /**
     * Both values are stored exactly as given, with no checks.
     */
    public AgentOption(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
