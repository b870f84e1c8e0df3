/*
 * Spring configuration that assembles the gateway's authentication pipeline from properties. Local
 * key pairs are bound from keystore.keys, while the IdP address, Sentinel switch and app list, and
 * mock paths come from @Value settings. The idpClient bean feeds idpKeyStore, which is loaded once
 * here and refreshed later by Task. The global filter bean builds the signer, verifier and stores,
 * then wraps an ordered list of sub-filters in one PcGatewayFilter.
 */
package cn.com.pc.cloud.aaa;

import cn.com.pc.cloud.aaa.filters.AnonymousFilter;
import cn.com.pc.cloud.aaa.filters.BadRequestFilter;
import cn.com.pc.cloud.aaa.filters.KeyStoreFilter;
import cn.com.pc.cloud.aaa.filters.MockRequestFilter;
import cn.com.pc.cloud.aaa.filters.ProxyFilter;
import cn.com.pc.cloud.aaa.filters.TransTokenFilter;
import cn.com.pc.cloud.aaa.filters.ValidTokenFilter;
import cn.com.pc.cloud.aaa.impl.GlobalToLocalTranslatorImpl;
import cn.com.pc.cloud.aaa.impl.GlobalTokenVerifierImpl;
import cn.com.pc.cloud.aaa.impl.IdpClientImpl;
import cn.com.pc.cloud.aaa.impl.IdpKeyStoreImpl;
import cn.com.pc.cloud.aaa.impl.LocalKeyPairStoreImpl;
import cn.com.pc.cloud.aaa.impl.LocalTokenSignerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

@Configuration
@ConfigurationProperties(prefix = "keystore")
public class PcGatewayFactory {
    /**
     * Must hold at least one pair: the global filter bean reads keys.get(0), which throws on an
     * empty list.
     */
    List<LocalKeyPair> keys = new ArrayList<LocalKeyPair>();

    public void setKeys(List<LocalKeyPair> keys) {
        this.keys = keys;
    }

    @Value("${idp.server:8888}")
    String idpServer;

    @Value("${sentinel.enable:false}")
    boolean sentinelEnable;

    /**
     * Spring splits a comma-separated value into the array; with the property unset it holds the
     * single entry "apps".
     */
    @Value("${sentinel.apps:apps}")
    String[] sentinelApps;

    /**
     * The initializer is replaced by the injected value, which defaults to the single entry "200".
     */
    @Value("${mocks.status-200:200}")
    String[] mockStatus200 = new String[0];

    @Bean
    public IdpClient idpClient() {
        return new IdpClientImpl(idpServer);
    }

    @Bean
    @DependsOn("idpClient")
    public IdpKeyStore idpKeyStore() {
        IdpKeyStore idpKeyStore = new IdpKeyStoreImpl();
        // Inside a @Configuration class this call returns the idpClient singleton; keys are
        // fetched here once, then every five minutes by Task.
        idpKeyStore.updateStore(idpClient().getIdpKeys());
        return idpKeyStore;
    }

    @Bean
    @DependsOn("idpKeyStore")
    public GlobalFilter PcGatewayFilter() throws Exception {
        // prepare instances
        LocalKeyPairStore localKeyPairStore = new LocalKeyPairStoreImpl(keys);
        // The first configured pair is both the signing key and the source of the key id.
        LocalTokenSigner localTokenSigner = new LocalTokenSignerImpl(keys.get(0), keys.get(0).getId());
        // Returns the same store bean that Task refreshes, so the verifier sees updated IdP keys.
        GlobalTokenVerifier globalTokenVerifier = new GlobalTokenVerifierImpl(idpKeyStore());

        // build the filter-chain
        List<GlobalFilter> filters = Arrays.asList(
                new BadRequestFilter(),
                new MockRequestFilter(mockStatus200),
                new KeyStoreFilter(localKeyPairStore),
                new AnonymousFilter(localTokenSigner, sentinelApps),
                new ValidTokenFilter(new GlobalToLocalTranslatorImpl(globalTokenVerifier, localTokenSigner)),
                new TransTokenFilter(),
                new ProxyFilter(sentinelEnable)
        );
        // Order matters because each sub-filter either answers or returns null to pass on:
        // KeyStoreFilter comes before AnonymousFilter, so the key list needs no token, and
        // ValidTokenFilter sets X_LOCAL_TOKEN before TransTokenFilter and ProxyFilter read it.
        return new PcGatewayFilter(filters);
    }
}
