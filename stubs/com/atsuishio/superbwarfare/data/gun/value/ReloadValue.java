// Stand-in for superbwarfare gun reload data (Superb Warfare), not shipped: reload state and its timer.
package com.atsuishio.superbwarfare.data.gun.value;

public class ReloadValue {
    private ReloadState state = ReloadState.NOT_RELOADING;
    private int time;

    public ReloadState getState() { return state; }
    public void setState(ReloadState state) { this.state = state; }
    public int getTime() { return time; }
    public void setTime(int time) { this.time = time; }
}
