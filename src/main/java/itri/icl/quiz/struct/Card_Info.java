/*
 * Plain holder for one card: the constructor copies its six arguments into public fields
 * unchanged, and img is a drawable resource id that the drawer passes to setImageResource.
 */
package itri.icl.quiz.struct;

/**
 * One card (道具) as Prop stores it.
 */
public class Card_Info {
	public String name;
	public String descript;
	public int ability;
	public int frequency;
	public int img;
	public int prop_img;

	public Card_Info(String name, String descript, int ability, int frequency, int img, int prop_img) {
		this.name = name;
		this.descript = descript;
		this.ability = ability;
		this.frequency = frequency;
		this.img = img;
		this.prop_img = prop_img;
	}
}
