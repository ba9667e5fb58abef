/*
 * Holds the rule matching shared by agent argument parsers. Subclasses supply the include and
 * exclude lists and the per-option parsing, while this class filters option names and tests a
 * class name against the rules. Each name=value pair goes through validation and then through the
 * three String[] dispatchers, and only the one whose name matches forwards the value.
 */
package org.obdarix.cobertura.params;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.obdarix.cobertura.model.AgentOption;
import org.obdarix.cobertura.model.OptionEnum;

public abstract class AbstractAgentBuilder {

    public abstract void parseAgentArgs(String agentArgs);

    protected abstract void parseExcludesRule(String optionValue);

    protected abstract void parseIncludesRule(String optionValue);

    protected abstract void parsePort(String optionValue);

    public boolean isInclude(String className) {
        for (AgentOption agentOption : getIncludes()) {
            if (matches(className, agentOption)) {
                return true;
            }
        }
        return false;
    }

    public boolean isExclude(String className) {
        for (AgentOption agentOption : getExcludes()) {
            if (matches(className, agentOption)) {
                return true;
            }
        }
        return false;
    }


    public abstract List<AgentOption> getIncludes();

    public abstract List<AgentOption> getExcludes();


    protected void parseIncludesRule(String[] options) {
        // Once the name matches, options must hold at least a name and a value; the other two
        // dispatchers need the same.
        if (options[0].equals(OptionEnum.INCLUDES.getName())) {
            parseIncludesRule(options[1]);
        }
    }

    protected void parseExcludesRule(String[] options) {
        if (options[0].equals(OptionEnum.EXCLUDES.getName())) {
            parseExcludesRule(options[1]);
        }
    }

    protected void parsePort(String[] options) {
        if (options[0].equals(OptionEnum.PORT.getName())) {
            parsePort(options[1]);
        }
    }

    /**
     * The output option passes validation, although no dispatcher here handles it.
     */
    protected void validation(String optionName) {
        if (!(optionName.equals(OptionEnum.INCLUDES.getName())
                || optionName.equals(OptionEnum.EXCLUDES.getName())
                || optionName.equals(OptionEnum.OUTPUT.getName())
                || optionName.equals(OptionEnum.PORT.getName()))) {
            throw new IllegalArgumentException(
                    "Illegal agent startup parameters, please refer to the OpenCobertura official website instructions");
        }
    }


    private boolean matches(String className, AgentOption agentOption) {
        // Class names arrive in slash-separated internal form, so slashes become dots. find()
        // matches anywhere in the name, so rule com.sample.* finds com.sample.Demo from
        // com/sample/Demo. Each dot in a rule matches any character.
        String dottedClassName = className.replaceAll("/", ".");
        Pattern pattern = Pattern.compile(agentOption.getValue());
        Matcher matcher = pattern.matcher(dottedClassName);
        return matcher.find();
    }
}
