// Stand-in for the service-desk platform's NodeDiscoveryForm: the network/domain discovery form.
package com.adventnet.servicedesk.asset.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class NodeDiscoveryForm extends ActionForm {

    private String domain_network;

    public String getDomain_network() {
        return domain_network;
    }

    public void setDomain_network(String domain_network) {
        this.domain_network = domain_network;
    }
}
