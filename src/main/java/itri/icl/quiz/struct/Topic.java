package itri.icl.quiz.struct;

import java.util.ArrayList;

/**
 * One question as the server describes it: its correct and wrong answers, who provided it and its
 * source.
 */
public class Topic {
	public int sn;
	public String title;
	public ArrayList<String> correct;
	public ArrayList<String> wrong;
	public int provider;
	public String source;

	public Topic(int sn, String title, ArrayList<String> correct, ArrayList<String> wrong, int provider, String source) {
		this.sn = sn;
		this.title = title;
		this.correct = correct;
		this.wrong = wrong;
		this.provider = provider;
		this.source = source;
	}
}
