/*
 * Lists the query keys a challenge link carries; each value gives its key string through key().
 */
package app.solitaire;

/**
 * Query parameters of a challenge link.
 */
public class ChallengeLink {
    public enum Param {
        GAME("game"), NAME("name");

        private final String key;

        Param(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }
    }
}
