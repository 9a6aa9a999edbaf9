// 载入画面背后的读取：0 新游戏，3 继续游戏
public final class BattleTurn implements Runnable{
	private BattleScreen ui;
	private int mode;

	public BattleTurn(BattleScreen ui, int mode){
		this.ui = ui;
		this.mode = mode;
		// Both are set before the thread starts, so the screen never reads a finished state left
		// over from an earlier load.
		ui.loadState = -1;
		ui.loadingStage = 0;
		new Thread(this).start();
	}

	/**
	 * A new game clears the records but record 8 and starts with the hero alone at level 1 in place
	 * 0; continue reads what saveProgress wrote. Both read the purchase counters of record 8. Done,
	 * loadState is the mode and loadingStage -1.
	 */
	public void run(){
		if (mode == 0){
			ui.accessRecord(0, null, 3);
			BattleScreen.party = new PlayerState[4];
			// All four slots get a fresh member at level 1, but only slot 0 is made active.
			for (byte b = 0; b < 4; b++){
				BattleScreen.party[b] = new PlayerState(32);
				BattleScreen.party[b].level = 1;
			}
			BattleScreen.party[0].active = true;
			ui.gold = 100;
			BattleScreen.game.mapId = 0;
		} else
			ui.loadSave();
		BattleScreen.game.cooldowns = ui.accessRecord(8, null, 1);
		ui.accessRecord(0, null, 4);
		ui.loadState = mode;
		ui.loadingStage = -1;
	}
}
