/*
 * Holds one key/value pair tied to a user by userToken and streams it in a fixed field order; the
 * value goes through writeObject, so it can hold non-string values such as the Integer limits
 * UserData sets.
 */
package garveto.core.data;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;

import io.jsync.app.core.persistence.DataType;
import io.jsync.utils.Token;

import java.io.IOException;

/**
 * Persisted key/value pair of a user. writeData and readData must keep the same field order.
 */
public class Meta extends DataType {
    public String key = "";
    public Object value = null;
    public String userToken = "";

    private String token = Token.generateToken().toHex();

    public Meta() {
    }

    /**
     * Leaves userToken empty; UserData.setMeta fills it in before storing.
     */
    public Meta(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public void writeData(ObjectDataOutput dataOutput) throws IOException {
        dataOutput.writeUTF(token);
        dataOutput.writeUTF(key);
        dataOutput.writeObject(value);
        dataOutput.writeUTF(userToken);
    }

    @Override
    public void readData(ObjectDataInput dataInput) throws IOException {
        token = dataInput.readUTF();
        key = dataInput.readUTF();
        value = dataInput.readObject();
        userToken = dataInput.readUTF();
    }

    public String token() {
        return token;
    }
}
