/*
 * Reloads the IdP key store from IdpClient every 300000 ms (five minutes). It uses the same
 * IdpKeyStore bean the token verifier reads, in addition to the load done when that bean is built.
 */
package cn.com.pc.cloud.aaa;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class Task {
    private static final Logger LOGGER = LoggerFactory.getLogger(Task.class);

    private final IdpClient idpClient;
    private final IdpKeyStore idpKeyStore;

    public Task(IdpClient idpClient, IdpKeyStore idpKeyStore) {
        this.idpClient = idpClient;
        this.idpKeyStore = idpKeyStore;
    }

    @Scheduled(fixedRate = 300000)
    public void run() {
        idpKeyStore.updateStore(idpClient.getIdpKeys());
    }
}
