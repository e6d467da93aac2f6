/*
 * Task priority levels. Declaration order sets SimpleRunnable's ranking.
 */
package com.zenbenia.data.util.simplethread;

public enum TaskPriority {
    LOW, NORMAL, HIGH
}
