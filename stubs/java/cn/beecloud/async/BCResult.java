/* Stand-in for the BeeCloud payment SDK's BCResult: the type every answer is handed over as. */
package cn.beecloud.async;

public interface BCResult {
}
