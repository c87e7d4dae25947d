// Stand-in for Luban's top.zibin.luban.CompressionPredicate (top.zibin:Luban), not served: filter(path) decides whether a file is compressed.
package top.zibin.luban;

public interface CompressionPredicate {
    boolean apply(String path);
}
