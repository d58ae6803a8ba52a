/*
 * Runs a list of suppliers in order, feeding each result to an accumulating context and stopping
 * early once a result fails the continue predicate.
 */
package kd.hr.haos.common.util;

import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * 校验链：按顺序执行校验，不满足继续条件时停止
 */
public class CheckChainUtils {

    private CheckChainUtils() {
    }

    /**
     * 汇总校验结果的上下文
     */
    public interface Context<T> {

        default void init() {
        }

        void compute(T result);

        T get();
    }

    /**
     * @param checkList 校验，按需执行
     * @param cont 结果满足时继续下一个校验
     * @param context 汇总结果
     * @return 上下文汇总的结果
     */
    public static <T> T check(List<Supplier<T>> checkList, Predicate<T> cont, Context<T> context) {
        // Gives the context a chance to reset before the run; the default does nothing.
        context.init();
        for (Supplier<T> check : checkList) {
            T result = check.get();
            context.compute(result);
            // The failing result is still passed to compute before the break, so it counts; with
            // results true, false, true and cont as identity, the third supplier never runs.
            if (!cont.test(result)) {
                break;
            }
        }
        return context.get();
    }
}
