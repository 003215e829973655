/*
 * Holds the metadata of one stored file (owner token, name, folder alias, MIME type, size,
 * visibility and timestamps) under its own token, which serves as its key. writeData and readData
 * serialize the fields for the cluster data layer in one fixed order. loadJson and toJson convert
 * to and from JsonObject form, with dates carried as millisecond numbers.
 */
package garveto.core.file;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;

import io.jsync.app.core.persistence.DataType;
import io.jsync.json.JsonObject;
import io.jsync.json.impl.Json;
import io.jsync.utils.Token;

import java.io.IOException;
import java.util.Date;

public class VirtualFile extends DataType {
    public String name = "";
    public String userToken = "";
    public Date created = new Date();
    public Date updated = new Date();
    public long size = 0;
    public String type = "";
    /**
     * Folder part of the path; VirtualFileSystem joins it directly with name, so "/docs/" plus
     * "a.txt" gives "/docs/a.txt".
     */
    public String pathAlias = "/";
    public boolean isPublic = false;

    /**
     * Generated when the object is built; readData and loadJson overwrite it, so a deserialized
     * record keeps its stored key.
     */
    private String token = Token.generateToken().toHex();

    @Override
    public void writeData(ObjectDataOutput dataOutput) throws IOException {
        // readData consumes the fields in exactly this order; adding or reordering a field here
        // needs the same change there, or existing records deserialize into the wrong fields.
        dataOutput.writeUTF(token);
        dataOutput.writeUTF(name);
        dataOutput.writeUTF(userToken);
        dataOutput.writeObject(created);
        dataOutput.writeObject(updated);
        dataOutput.writeLong(size);
        dataOutput.writeUTF(type);
        dataOutput.writeUTF(pathAlias);
        dataOutput.writeBoolean(isPublic);
    }

    @Override
    public void readData(ObjectDataInput dataInput) throws IOException {
        token = dataInput.readUTF();
        name = dataInput.readUTF();
        userToken = dataInput.readUTF();
        created = dataInput.readObject();
        updated = dataInput.readObject();
        size = dataInput.readLong();
        type = dataInput.readUTF();
        pathAlias = dataInput.readUTF();
        isPublic = dataInput.readBoolean();
    }

    public String token() {
        return token;
    }

    /**
     * Each field keeps its current value when its key is absent, and the created and updated
     * entries of the passed object are rewritten in place when unwrapped.
     */
    public void loadJson(JsonObject json) {
        if (json != null) {
            token = json.getString("token", token);
            name = json.getString("name", name);
            userToken = json.getString("userToken", userToken);

            size = json.getLong("size", size);
            type = json.getString("type", type);
            pathAlias = json.getString("pathAlias", pathAlias);
            isPublic = json.getBoolean("isPublic", isPublic);

            // Dates may arrive wrapped as {"$numberLong": "..."}; unwrap them to plain longs
            if (json.getValue("created") instanceof JsonObject && json.getObject("created", new JsonObject()).containsField("$numberLong")) {
                json.putValue("created", Long.valueOf((String) json.getObject("created", new JsonObject()).getValue("$numberLong")));
            }
            // With no created key the existing timestamp survives, so a fresh object keeps its
            // construction time.
            created = new Date(json.getLong("created", created.getTime()));
            if (json.getValue("updated") instanceof JsonObject && json.getObject("updated", new JsonObject()).containsField("$numberLong")) {
                json.putValue("updated", Long.valueOf((String) json.getObject("updated", new JsonObject()).getValue("$numberLong")));
            }
            updated = new Date(json.getLong("updated", updated.getTime()));
        }
    }

    public JsonObject toJson() {
        // Starts from the encoded form of the object, then puts the private token and replaces the
        // dates with epoch milliseconds so loadJson can read them back.
        JsonObject ret = new JsonObject(Json.encode(this));

        ret.putString("token", token).putNumber("created", created.getTime()).putNumber("updated", updated.getTime());

        ret.removeField("factoryId");
        ret.removeField("internalId");
        ret.removeField("id");

        return ret;
    }
}
