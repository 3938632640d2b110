/**
 * Root holds sections in children, and sections hold items. text is the version, type value or
 * intro.
 */
public final class RecommNode {	// 推荐数据

	String name;	// Element only
	String url;		// Element only

	String text;

	RecommNode[] children;	// Section only
}
