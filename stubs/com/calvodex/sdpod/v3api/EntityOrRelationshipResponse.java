// Stand-in for the service-desk platform's EntityOrRelationshipResponse: data and messages of one V3 API call.
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntityOrRelationshipResponse {
    private final String name;
    private Object data;
    private JSONObject listInfo;
    private String listName;
    private List<EntityMessages> messages;

    public EntityOrRelationshipResponse(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addMessages(EntityMessages em) {
        if (em == null) {
            return;
        }
        if (messages == null) {
            messages = new ArrayList<>();
        }
        messages.add(em);
    }

    public void addMessages(List<EntityMessages> ems) {
        if (ems != null) {
            for (EntityMessages em : ems) {
                addMessages(em);
            }
        }
    }

    public List<EntityMessages> getMessages() {
        return messages;
    }

    private EntityMessages allMessages() {
        EntityMessages all = new EntityMessages();
        if (messages != null) {
            for (EntityMessages em : messages) {
                all.addMessages(em);
            }
        }
        return all;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public void setData(JSONObject[] data) {
        this.data = data;
    }

    /** The key a list is answered under (the entity's plural name). */
    public void setListName(String listName) {
        this.listName = listName;
    }

    public void setListInfo(JSONObject listInfo) {
        this.listInfo = listInfo;
    }

    public Object getData() {
        return data;
    }

    public MessageType getFinalStatus() {
        return allMessages().getFinalStatus();
    }

    public JSONObject getResultJSON(EntityOperation operation) {
        JSONObject result = new JSONObject();
        if (data instanceof JSONObject[]) {
            JSONArray arr = new JSONArray();
            for (JSONObject obj : (JSONObject[]) data) {
                arr.put(obj);
            }
            result.put(listName == null ? name : listName, arr);
        } else if (data != null) {
            result.put(name, data);
        }
        if (listInfo != null) {
            result.put("list_info", listInfo);
        }
        result.put("response_status", allMessages().getResponseStatus());
        return result;
    }
}
