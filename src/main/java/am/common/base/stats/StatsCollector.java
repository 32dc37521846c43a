/*
 * init() has an empty body, so calling it at any time has no effect.
 */
package am.common.base.stats;

/**
 * Stand-in for the analytics host the SDK would report to. There is no such host here, so init()
 * does nothing.
 */
public final class StatsCollector {
	public static void init() {
	}
}
