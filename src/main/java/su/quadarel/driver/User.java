/*
 * Holds one user's login and password, plus the authentication values that SenderChat sends as
 * Access-Token, Client, Token-Type, Expiry and Uid request headers, along with two other strings,
 * all in public fields.
 */
package su.quadarel.driver;

public class User {

    // Класс хранит данные авторизации и ссылку на лист My All Races feed

    // Сами переменные
    public String login;
    public String password;
    public String access_token;
    public String token_type;
    public String client;
    public String expiry;
    public String uid;
    public String allmyracesfeed;
    public String lastLocation;

    /**
     * The parameters take client before access_token, unlike the field order, so callers must pass
     * them in this order.
     */
    public User(String login, String password, String client, String access_token, String token_type,
                String expiry, String uid, String allmyracesfeed, String lastLocation) {
        this.login = login;
        this.password = password;
        this.access_token = access_token;
        this.token_type = token_type;
        this.client = client;
        this.expiry = expiry;
        this.uid = uid;
        this.allmyracesfeed = allmyracesfeed;
        this.lastLocation = lastLocation;
    }

}
