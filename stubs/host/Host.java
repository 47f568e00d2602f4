package host;

import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

import java.io.File;
import java.security.Security;

/**
 * Installs the host stand-ins that Robolectric lacks: the device keystore, and the documents
 * provider over the given folder (the storage root that the user's folder is picked from).
 */
public final class Host {
    private Host() {
    }

    public static DocumentsHost install(File storageRoot) {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new KeyStoreHost());
        ProviderInfo info = new ProviderInfo();
        info.authority = DocumentsHost.AUTHORITY;
        info.grantUriPermissions = true;
        DocumentsHost provider = Robolectric.buildContentProvider(DocumentsHost.class).create(info).get();
        provider.root = storageRoot;
        return provider;
    }
}
