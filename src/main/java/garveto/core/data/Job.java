/*
 * Holds one job's owner token, script, status, flags and JSON results, and turns them into a
 * stream and back for the cluster's maps, where UserData keys each job by its token.
 */
package garveto.core.data;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;

import io.jsync.app.core.persistence.DataType;
import io.jsync.json.JsonObject;
import io.jsync.utils.Token;

import java.io.IOException;
import java.util.Date;

/**
 * Persisted job: the script a user runs and what became of it. writeData and readData must keep
 * the same field order.
 */
public class Job extends DataType {
    public String userToken = "";
    /**
     * Starts as "queued"; UserData.isJobStale counts "complete", "halted", "stopped" and "timeout"
     * as finished, and "running", "queued" and "processing" as live.
     */
    public String status = "queued";
    public String script = "";
    public JsonObject results = new JsonObject();
    public boolean service = false;
    public boolean lite = false;
    public String serviceName = "";
    public Date created = new Date();
    public Date updated = new Date();

    /**
     * A fresh random hex token for each new job; readData replaces it with the stored one, so a
     * job read back keeps its map key.
     */
    private String token = Token.generateToken().toHex();

    @Override
    public void writeData(ObjectDataOutput dataOutput) throws IOException {
        dataOutput.writeUTF(token);
        dataOutput.writeUTF(userToken);
        dataOutput.writeUTF(status);
        dataOutput.writeUTF(script);
        // Results travel as encoded JSON text, and readData parses them into a new JsonObject.
        dataOutput.writeUTF(results.encode());
        dataOutput.writeBoolean(service);
        dataOutput.writeBoolean(lite);
        dataOutput.writeUTF(serviceName);
        dataOutput.writeObject(created);
        dataOutput.writeObject(updated);
    }

    @Override
    public void readData(ObjectDataInput dataInput) throws IOException {
        token = dataInput.readUTF();
        userToken = dataInput.readUTF();
        status = dataInput.readUTF();
        script = dataInput.readUTF();
        results = new JsonObject(dataInput.readUTF());
        service = dataInput.readBoolean();
        lite = dataInput.readBoolean();
        serviceName = dataInput.readUTF();
        created = dataInput.readObject();
        updated = dataInput.readObject();
    }

    public String token() {
        return token;
    }
}
