package cn.com.pc.cloud;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Entry point. The scan pattern reaches the aaa package, so PcGatewayFactory and Task are
 * registered as beans; scheduling runs Task's key refresh.
 */
@EnableAsync
@EnableScheduling
@EnableDiscoveryClient
@ComponentScan(value = "cn.com.pc.cloud.*")
@SpringBootApplication
public class PcloudGatewayApplication {
    private static final Logger log = LoggerFactory.getLogger( PcloudGatewayApplication.class );

    public static void main(String[] args) {
        SpringApplication.run( PcloudGatewayApplication.class, args );
    }
}
