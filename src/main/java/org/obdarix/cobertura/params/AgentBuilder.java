/*
 * Parses the comma-separated agent argument string into include and exclude regex rules, which are
 * kept per instance, and a port option. The port is kept in a static map, so the static port
 * accessors see the port from whichever instance parsed it.
 */
package org.obdarix.cobertura.params;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.obdarix.cobertura.model.AgentOption;
import org.obdarix.cobertura.model.OptionEnum;

public class AgentBuilder extends AbstractAgentBuilder {

    private List<AgentOption> includes = new ArrayList<>();
    private List<AgentOption> excludes = new ArrayList<>();
    private static Map<String, AgentOption> options = new HashMap<>();

    @Override
    public void parseAgentArgs(String agentArgs) {

        // Each comma-separated entry is a name=value pair, and validation rejects an unknown name
        // before any rule from that entry is stored.
        String[] agentParams = agentArgs.split(",");

        for (String agentParam : agentParams) {

            String[] options = agentParam.split("=");
            validation(options[0]);

            parseIncludesRule(options);

            parseExcludesRule(options);

            parsePort(options);
        }
    }

    @Override
    protected void parseExcludesRule(String optionValue) {
        // A value may hold several rules separated by colons, and each becomes its own
        // AgentOption, so excludes=a.*:b.* adds two rules.
        String[] rules = optionValue.split(":");
        for (String rule : rules) {
            AgentOption agentOption = new AgentOption(OptionEnum.EXCLUDES.getName(), rule);
            excludes.add(agentOption);
        }
    }

    @Override
    protected void parseIncludesRule(String optionValue) {
        String[] rules = optionValue.split(":");
        for (String rule : rules) {
            AgentOption agentOption = new AgentOption(OptionEnum.INCLUDES.getName(), rule);
            includes.add(agentOption);
        }
    }

    @Override
    protected void parsePort(String optionValue) {
        // Each colon-separated port overwrites the same map key, so port=6300:6400 leaves 6400.
        String[] ports = optionValue.split(":");

        for (String port : ports) {
            AgentOption agentOption = new AgentOption(OptionEnum.PORT.getName(), port);
            options.put(OptionEnum.PORT.getName(), agentOption);
        }
    }

    @Override
    public List<AgentOption> getIncludes() {
        return includes;
    }

    @Override
    public List<AgentOption> getExcludes() {
        return excludes;
    }

    public static boolean hasPortOption() {
        return options.containsKey(OptionEnum.PORT.getName());
    }

    /**
     * Call only after hasPortOption returns true, because a missing key makes get return null; a
     * non-numeric value fails in parseInt.
     */
    public static int getPortOption() {
        String port = options.get(OptionEnum.PORT.getName()).getValue();
        return Integer.parseInt(port);
    }


    public static void main(String[] args) {
        AbstractAgentBuilder abstractAgentBuilder = new AgentBuilder();

        // This sample adds two include rules, lets output pass validation unused and stores port
        // 6300; the isInclude result is discarded.
        abstractAgentBuilder.parseAgentArgs("includes=com.sample.*:com.demoapp.*,output=tcpserver,port=6300");
        abstractAgentBuilder.isInclude("com/sample/Demo");

    }
}
