package unnamed;

public final class ServerResponse {
   // "0" = ok
   public String code;
   public String message;
   public String result;
   public String recordKey;
}
