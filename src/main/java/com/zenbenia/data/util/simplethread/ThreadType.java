/*
 * Selects a TaskManager executor; execute without a type uses CONCURRENT.
 */
package com.zenbenia.data.util.simplethread;

/**
 * CONCURRENT tasks share a pool; SERIAL tasks run one at a time.
 */
public enum ThreadType {
    CONCURRENT, SERIAL
}
