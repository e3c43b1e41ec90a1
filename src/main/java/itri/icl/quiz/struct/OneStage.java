/*
 * Plain holder for one subject and level: the constructor copies all eleven arguments, in order,
 * into public fields of the same names, with no checks or derived values, so callers must pass
 * them in exactly that order.
 */
package itri.icl.quiz.struct;

/**
 * The settings of one subject and level, with its success count, as Stage.getStageInfo builds them.
 */
public class OneStage {
	public String stage;
	public String level;
	public int startBG;
	public int BG;
	public int scope_1;
	public int scope_2;
	public int time_1;
	public int time_2;
	public int QaCount;
	public int NeedSuccessCount;
	public int SuccessCount;

	public OneStage(String stage, String level, int startBG, int BG, int scope_1, int scope_2,
			int time_1, int time_2, int QaCount, int NeedSuccessCount, int SuccessCount) {
		this.stage = stage;
		this.level = level;
		this.startBG = startBG;
		this.BG = BG;
		this.scope_1 = scope_1;
		this.scope_2 = scope_2;
		this.time_1 = time_1;
		this.time_2 = time_2;
		this.QaCount = QaCount;
		this.NeedSuccessCount = NeedSuccessCount;
		this.SuccessCount = SuccessCount;
	}
}
