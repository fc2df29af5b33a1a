// Stand-in for the service-desk platform's Variable: a $variable a rule or notification names.
package com.calvodex.sdpod.v3api.rule;

public class Variable {
    private final String name;

    public Variable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
