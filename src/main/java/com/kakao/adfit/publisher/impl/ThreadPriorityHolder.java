package com.kakao.adfit.publisher.impl;

/**
 * Holds, per thread, the priority of that thread, so that helper threads can start at the priority
 * of the thread that made them.
 */
final class ThreadPriorityHolder {
    static final ThreadLocal<Integer> currentThreadPriority = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return Thread.currentThread().getPriority();
        }
    };
}
