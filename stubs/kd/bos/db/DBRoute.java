// Stand-in for the platform's database route (kd.bos): there is one in-memory store, so the route key is not kept.
package kd.bos.db;

public class DBRoute {
    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
