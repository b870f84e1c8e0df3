/*
 * Turns a global token into a LocalToken; ValidTokenFilter treats null as rejected.
 */
package cn.com.pc.cloud.aaa;

public interface GlobalToLocalTranslator {
    LocalToken translate(String globalToken);
}
