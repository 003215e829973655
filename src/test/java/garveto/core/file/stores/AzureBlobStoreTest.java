/*
 * Gives RemoteStoreTest the settings for the Azure blob store, naming the store by its class name.
 * It reads and deletes blobs directly in the garveto container, keyed by file token.
 */
package garveto.core.file.stores;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import io.jsync.json.JsonObject;

/**
 * AzureBlobStore against Azurite from npm, which .ci/run starts on loopback with its well-known
 * development account and names in AZURITE_BLOB_ENDPOINT.
 */
class AzureBlobStoreTest extends RemoteStoreTest {
    private static final String ACCOUNT = "devstoreaccount1";
    private static final String KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
    private CloudBlobContainer container;

    @Override
    JsonObject fileConfig() throws Exception {
        String endpoint = endpoint("AZURITE_BLOB_ENDPOINT");
        // The test's client uses the same account, key and endpoint as the program's config, so it
        // sees the same container the program writes to.
        container = CloudStorageAccount.parse("AccountName=" + ACCOUNT + ";AccountKey=" + KEY + ";BlobEndpoint=" + endpoint)
                .createCloudBlobClient().getContainerReference("garveto");
        return new JsonObject().putString("store", AzureBlobStore.class.getName()).putString("azure_blob_endpoint", endpoint)
                .putString("azure_account_name", ACCOUNT).putString("azure_account_key", KEY).putString("azure_container", "garveto");
    }

    @Override
    String stored(String token) throws Exception {
        CloudBlockBlob blob = container.getBlockBlobReference(token);
        // Returns null when the blob does not exist, as the stored contract requires.
        return blob.exists() ? blob.downloadText() : null;
    }

    @Override
    void remove(String token) throws Exception {
        // Removes the blob directly on the server, so later reads show what the program serves
        // from its caches without it.
        container.getBlockBlobReference(token).delete();
    }
}
