// Stand-in for the outside SDK: configuration files, fetched with GET configs/conf-<name>.
package com.splunk;

import java.util.Iterator;

import org.json.JSONObject;

public class ConfCollection {
    private final Service service;

    ConfCollection(Service service) {
        this.service = service;
    }

    public EntityCollection<Entity> get(String confName) {
        JSONObject conf = new JSONObject(service.getText("configs/conf-" + confName, null));
        EntityCollection<Entity> stanzas = new EntityCollection<>();
        for (String stanza : conf.keySet()) {
            JSONObject kv = conf.getJSONObject(stanza);
            Entity entity = new Entity();
            for (Iterator<String> it = kv.keys(); it.hasNext(); ) {
                String key = it.next();
                entity.put(key, String.valueOf(kv.get(key)));
            }
            stanzas.put(stanza, entity);
        }
        return stanzas;
    }
}
