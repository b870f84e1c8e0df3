/*
 * Fetches IdP keys, which Task and the idpKeyStore bean load into IdpKeyStore.
 */
package cn.com.pc.cloud.aaa;

import java.util.List;

public interface IdpClient {
    List<IdpKey> getIdpKeys();
}
