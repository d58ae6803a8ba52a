// Stand-in for the platform's plain distributed-transaction participant response (the branch succeeded).
package kd.bos.kdtx.common.invoke;

public class CommonDtxResponse implements DtxResponse {
}
