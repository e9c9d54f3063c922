// Stand-in for the SQL parser library's JSON helper (evriro.gsqlparser): hands on to fastjson.
package evriro.gsqlparser.util.json;

public class JSON {
    public static Object parseObject(String text) {
        return com.alibaba.fastjson.JSON.parse(text);
    }
}
