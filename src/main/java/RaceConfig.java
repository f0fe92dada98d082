/**
 * One race: the track's settings (config) and layout, the car config paths with the
 * player's first, sectors = [lap goal, time limit in ms, then a triple per opponent: a nonzero
 * result id, a gain index and a line index], the map colours and which result texts to show.
 * It also holds the results: one row per car in results, the player's lapTimes (the race time
 * at each counted crossing) and finishTime.
 */
public final class RaceConfig {
    public Config config;
    public String layout;
    public String[] names;
    public int[] sectors;
    public int[] overlayData;
    public int resultMode;
    public int[][] results;
    public int[] lapTimes;
    public int finishTime;

    public RaceConfig(String path) {
        Config race = new Config(path);
        config = new Config(race.getString("track"));
        layout = race.getString("layout");
        String cars = race.getString("cars");
        int count = 1;
        for (int i = 0; i < cars.length(); i++) {
            if (cars.charAt(i) == ',') {
                count++;
            }
        }
        names = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = cars.indexOf(',', start);
            names[i] = (end < 0 ? cars.substring(start) : cars.substring(start, end)).trim();
            start = end + 1;
        }
        sectors = race.getIntArray("sectors");
        overlayData = race.getIntArray("overlay");
        resultMode = race.getInt("result");
        lapTimes = new int[Math.max(sectors[0], 99) + 1];
    }

    /** m:ss.cc */
    public String formatTime(int ms) {
        int cs = ms / 10 % 100;
        int s = ms / 1000 % 60;
        return ms / 60000 + ":" + (s < 10 ? "0" : "") + s + "." + (cs < 10 ? "0" : "") + cs;
    }
}
