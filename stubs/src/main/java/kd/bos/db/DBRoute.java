// Stand-in for the platform's database route (one in-memory database here).
package kd.bos.db;

public class DBRoute {

    public DBRoute(String routeKey) {
    }
}
