package garveto.core.data;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;

import io.jsync.app.core.persistence.DataType;
import io.jsync.utils.Token;

import java.io.IOException;

/**
 * Persisted user account. writeData and readData must keep the same field order, because the
 * stream carries no field names. The password is kept as the user's "password" meta.
 */
public class User extends DataType {
    public String username = "";
    public boolean admin = false;
    public boolean enabled = false;

    /**
     * A private key of the user's, part of the user's private event bus addresses.
     */
    public String key = Token.generateToken().toHex();

    private String token = Token.generateToken().toHex();

    @Override
    public void writeData(ObjectDataOutput dataOutput) throws IOException {
        dataOutput.writeUTF(token);
        dataOutput.writeUTF(username);
        dataOutput.writeBoolean(admin);
        dataOutput.writeBoolean(enabled);
        dataOutput.writeUTF(key);
    }

    @Override
    public void readData(ObjectDataInput dataInput) throws IOException {
        token = dataInput.readUTF();
        username = dataInput.readUTF();
        admin = dataInput.readBoolean();
        enabled = dataInput.readBoolean();
        key = dataInput.readUTF();
    }

    public String token() {
        return token;
    }
}
