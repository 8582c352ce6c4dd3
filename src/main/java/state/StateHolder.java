package state;

// Holds a state whose data carries one flag.
public class StateHolder {
  public final State state = new State();

  public static class State {
    public final Data data = new Data();
  }

  public static class Data {
    public boolean flag;
  }
}
