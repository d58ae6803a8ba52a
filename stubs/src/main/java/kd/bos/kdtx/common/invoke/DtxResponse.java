// Stand-in for the platform's distributed-transaction participant response.
package kd.bos.kdtx.common.invoke;

public interface DtxResponse {
}
