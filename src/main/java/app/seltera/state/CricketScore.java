package app.seltera.state;

/**
 * One match of the cricket_score table, as loaded into ScoreCache.panels.
 */
public class CricketScore {
    private final int matchId;
    private final String team1Name;
    private final String team1ShortName;
    private final String team1Score;
    private final String team2Name;
    private final String team2ShortName;
    private final String team2Score;
    private final String scoreText;
    private final String clickUrl;
    private final String updatedTime;

    public CricketScore(int matchId, String team1Name, String team1ShortName, String team1Score, String team2Name,
                        String team2ShortName, String team2Score, String scoreText, String clickUrl, String updatedTime) {
        this.matchId = matchId;
        this.team1Name = team1Name;
        this.team1ShortName = team1ShortName;
        this.team1Score = team1Score;
        this.team2Name = team2Name;
        this.team2ShortName = team2ShortName;
        this.team2Score = team2Score;
        this.scoreText = scoreText;
        this.clickUrl = clickUrl;
        this.updatedTime = updatedTime;
    }

    public int getMatchId() { return matchId; }
    public String getTeam1Name() { return team1Name; }
    public String getTeam1ShortName() { return team1ShortName; }
    public String getTeam1Score() { return team1Score; }
    public String getTeam2Name() { return team2Name; }
    public String getTeam2ShortName() { return team2ShortName; }
    public String getTeam2Score() { return team2Score; }
    public String getScoreText() { return scoreText; }
    public String getClickUrl() { return clickUrl; }
    public String getUpdatedTime() { return updatedTime; }
}
