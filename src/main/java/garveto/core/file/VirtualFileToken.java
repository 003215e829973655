/*
 * Records a time-limited grant of access to one file: the file's token, its owner's token,
 * creation and expiry times, and its own token, which is the key in the public token map.
 * Serialization and JSON conversion follow the same pattern as VirtualFile, with loadJson reading
 * dates as epoch milliseconds.
 */
package garveto.core.file;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;

import io.jsync.app.core.persistence.DataType;
import io.jsync.json.JsonObject;
import io.jsync.json.impl.Json;
import io.jsync.utils.CryptoUtils;
import io.jsync.utils.Token;

import java.io.IOException;
import java.util.Date;

public class VirtualFileToken extends DataType {
    public String fileToken = "";
    public String userToken = "";
    public Date created = new Date();
    public Date expires = new Date();

    /**
     * Computed at construction by CryptoUtils.calculateHmacSHA1 over the strings of two newly
     * generated Tokens; readData and loadJson replace it with the stored value.
     */
    private String token = CryptoUtils.calculateHmacSHA1(Token.generateToken().toString(), Token.generateToken().toString());

    public void writeData(ObjectDataOutput dataOutput) throws IOException {
        // readData reads the same five values in this order, so both methods must change together.
        dataOutput.writeUTF(token);
        dataOutput.writeUTF(fileToken);
        dataOutput.writeUTF(userToken);
        dataOutput.writeObject(created);
        dataOutput.writeObject(expires);
    }

    @Override
    public void readData(ObjectDataInput dataInput) throws IOException {
        token = dataInput.readUTF();
        fileToken = dataInput.readUTF();
        userToken = dataInput.readUTF();
        created = dataInput.readObject();
        expires = dataInput.readObject();
    }

    public String token() {
        return token;
    }

    public void loadJson(JsonObject json) {
        if (json != null) {
            token = json.getString("token", token);
            fileToken = json.getString("fileToken", fileToken);
            userToken = json.getString("userToken", userToken);

            created = new Date(json.getLong("created", created.getTime()));
            // Missing keys keep their current values, so a fresh object without expires keeps its
            // construction time and already counts as expired when validated.
            expires = new Date(json.getLong("expires", expires.getTime()));
        }
    }

    public JsonObject toJson() {
        JsonObject ret = new JsonObject(Json.encode(this));

        ret.putString("token", token);

        ret.removeField("factoryId");
        ret.removeField("internalId");
        ret.removeField("id");

        return ret;
    }
}
