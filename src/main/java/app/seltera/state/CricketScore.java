package app.seltera.state;

/**
 * One match of the cricket_score table, as loaded into ScoreCache.panels.
 */
public class CricketScore {
    /**
     * Both fields are final and set only in the constructor.
     */
    private final String scoreText;
    private final String clickUrl;

    public CricketScore(String scoreText, String clickUrl) {
        this.scoreText = scoreText;
        this.clickUrl = clickUrl;
    }

    public String getScoreText() { return scoreText; }
    public String getClickUrl() { return clickUrl; }
}
