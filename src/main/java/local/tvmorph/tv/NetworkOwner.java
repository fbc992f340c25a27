/*
 * Holds the live NetworkActivity so a player activity can reach its WebView.
 */
package local.tvmorph.tv;

final class NetworkOwner {static volatile NetworkActivity current;}
