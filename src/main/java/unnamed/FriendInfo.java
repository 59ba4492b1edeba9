package unnamed;

// One ranking, search or arena record
public final class FriendInfo {
   public String id;
   public int rank;
   public String nickname;
   public int score;
   public int playTime;
   public String title;
   public String subtitle;
}
