/*
 * Holds ten prop cards and the currently selected one, using a GameData store named "prop" where
 * each card is kept under keys such as "card_name_N" and "card_ability_N". The constructor first
 * writes the built-in card table through update() when the stored "version" is below dataVersion.
 * It then restores the saved selection, which defaults to 1, and caches it. select() changes the
 * selection and saves it, and getInfo() rebuilds a Card_Info from the six keys of any card number.
 * The selection lives in static fields, so getSelectIndex() and getSelectInfo() return whatever
 * the latest constructor or select() call set.
 */
package itri.icl.quiz.tool;

import android.content.Context;

import itri.icl.quiz.R;
import itri.icl.quiz.struct.Card_Info;

/**
 * <h1>道具</h1>
 * <p>存放道具</p>
 */
public class Prop
{
	
	/**
	 * Also used as the GameData name, so every key read or written by this class lives in that one
	 * store.
	 */
	static final String TAG = "prop";
	
	/**
	 * Ability codes saved under "card_ability_N"; cards 1–10 use only these three values.
	 */
	public static final int Ability_Attack = 1001;
	public static final int Ability_Time = 1002;
	public static final int Ability_Rescue = 1003;
	
	// 資料版本
	static final	int dataVersion = 2;
	// 記錄管理物件
	GameData gamedata;
	// 當前選擇的道具
	private static	Card_Info select_card;
	/**
	 * Static, so every Prop instance and the static getters share one selection.
	 */
	private static	int select_card_index = 1;
	
	public Prop(Context context) {
		// 初始化
		gamedata = new GameData(context, TAG);
		// 獲取版本
		int version = gamedata.getInt("version");
		// 最近的版本寫入
		if (dataVersion > version){
			// Writes all ten cards' fields into the store before the selection below is read from
			// it.
			update();
		}
		
		// 選擇的道具記錄
		select_card_index = gamedata.getInt("select", 1);
		// Cached so getSelectInfo() can return the card without going back to the store.
		select_card = getInfo(select_card_index);
	}
	
	/**
	 * 選擇道具
	 * @param card_index : 道具編號
	 */
	public void select(int card_index){
		// The static fields change first and the number is then saved under "select", so the next
		// constructor restores this card.
		select_card_index = card_index;
		select_card = getInfo(select_card_index);
		
		// 儲存
		gamedata.save("select", select_card_index);
	}
	
	/**
	 * 獲取道具資訊
	 * @param card_sn : 道具編號
	 * @return 道具資訊
	 */
	public Card_Info getInfo(int card_sn){
		
		// The six values come from keys made by appending card_sn to a fixed prefix, which must
		// match the prefixes update() writes; for example, card 3 is read from "card_name_3" to
		// "card_prop_img_3".
		String name = gamedata.getString("card_name_" + card_sn);
		String descript = gamedata.getString("card_descript_" + card_sn);
		int ability = gamedata.getInt("card_ability_" + card_sn);
		int frequency = gamedata.getInt("card_frequency_" + card_sn);
		int img = gamedata.getInt("card_img_" + card_sn);
		int prop_img = gamedata.getInt("card_prop_img_" + card_sn);
		
		return new Card_Info(name, 
				descript, 
				ability, 
				frequency, 
				img, 
				prop_img);
	}
	
	/**
	 * 獲取當前選擇道具編號
	 * @return
	 */
	public static int getSelectIndex(){
		// Holds the value set by the latest constructor or select() in this process.
		return select_card_index;
	}
	
	/**
	 * 獲取當前選種的卡牌資訊
	 * @return
	 */
	public static Card_Info	getSelectInfo(){
		return select_card;
	}
	
	/**
	 * 更新資料記錄
	 */
	private void update(){
		// Arrays are sized 11 so each index equals its card number 1–10; slot 0 is never filled or
		// saved.
		String[] card_name = new String[11];
		String[] card_descript = new String[11];
		int[] card_ability = new int[11];
		int[] card_frequency = new int[11];
		int[] card_img = new int[11];
		int[] card_prop_img = new int[11];
		
		card_name[1] = "快跑麋鹿";
		card_descript[1] = "麋鹿，屬於鹿科，大型草食動物，有著巨大的角，"
				+ "在其他鹿中是獨一無二的，因像馬、像駱駝、又像驢，"
				+ "因此俗稱四不像，最愛吃青草和水草，"
				+ "除了跑步速度快，也擅長游泳，是個增加攻擊力的好助手。";
		// Card 1 is an attack card with frequency 2 and two drawables: a home picture and a quiz
		// icon.
		card_ability[1] = Ability_Attack;
		card_frequency[1] = 2;
		card_img[1] = R.drawable.pic_home_attack_1;
		card_prop_img[1] = R.drawable.ic_qa_attack_1;

		card_name[2] = "慢慢含羞草";
		card_descript[2] = "又名怕羞草，最大的特點是受到外力刺激，"
				+ "含羞草的葉面會閉合起來，另外晚上時也會自動收縮起來，"
				+ "這種獨特的行為稱為睡眠運動。"
				+ "雖然含羞草害羞內向，但在中醫藥典的記載中，"
				+ "含羞草也有不少醫療用途呢！";
		card_ability[2] = Ability_Time;
		card_frequency[2] = 1;
		card_img[2] = R.drawable.pic_home_time_1;
		card_prop_img[2] = R.drawable.ic_qa_time_1;

		card_name[3] = "噴水大象";
		card_descript[3] = "陸地上最大的哺乳動物，由於象皮厚、毛少，"
				+ "容易生皮膚病，所以噴水大象愛洗澡、做泥浴，"
				+ "大大的耳朵上有豐富的血管，對散熱很有幫助。"
				+ "大象每天可以排出接近35千克的糞便，兩天的糞便"
				+ "就足以淹沒一個成年人，攻擊強大。";
		card_ability[3] = Ability_Attack;
		card_frequency[3] = 3;
		card_img[3] = R.drawable.pic_home_attack_2;
		card_prop_img[3] = R.drawable.ic_qa_attack_2;
		
		card_name[4] = "鯊魚咬咬";
		card_descript[4] = "鯊魚是一種古老的魚，流線型的身材和滿身的盾鱗，"
				+ "讓游泳速度更快。鯊魚是水域食物鏈中的高級消費者，"
				+ "靈敏的感覺器官能夠嗅出數公里外的血腥味，"
				+ "還具有感應電的特殊能力，可以偵查到沙底下的獵物所發出的微弱電波，"
				+ "沒有生物能逃過他的獵殺。";
		card_ability[4] = Ability_Attack;
		card_frequency[4] = 4;
		card_img[4] = R.drawable.pic_home_attack_3;
		card_prop_img[4] = R.drawable.ic_qa_attack_3;
		
		card_name[5] = "微笑向日葵";
		card_descript[5] = "精神抖擻的微笑向日葵會隨著太陽而轉動，莖直挺高度約為"
				+ "2.5-3公尺，花瓣為黃色舌狀，能結出卵型的瘦果，也就是常見的葵花籽，"
				+ "葵花籽可以當做零食，也可以榨油，葵花籽油含有不飽和脂肪酸，"
				+ "是一種健康的食用油，除此之外，葵花籽還可以預防癌症、心臟病喔！";
		card_ability[5] = Ability_Time;
		card_frequency[5] = 2;
		card_img[5] = R.drawable.pic_home_time_2;
		card_prop_img[5] = R.drawable.ic_qa_time_2;
		
		card_name[6] = "紋面虎";
		card_descript[6] = "體型最大的貓科動物，有敏銳聽力和夜視力，"
				+ "體型大且擁有強而有力的肌肉，加上伸縮自如的尖爪，"
				+ "捕食中大型動物易如反掌。紋面虎身上披著黃橘色毛並有黑棕色條紋相間，"
				+ "捕獵時可以隱蔽在草叢中，是最好的保護色。";
		card_ability[6] = Ability_Attack;
		card_frequency[6] = 5;
		card_img[6] = R.drawable.pic_home_attack_4;
		card_prop_img[6] = R.drawable.ic_qa_attack_4;
		
		card_name[7] = "魔力菇菇";
		card_descript[7] = "魔幻菇菇是森林裡難得一見的稀有寶物，必須要月圓的夜晚，"
				+ "順著月光的指引，才能在大樹周邊找到隱隱發光的魔幻菇菇。"
				+ "吃下它可以讓你元氣百倍，腦袋清晰，擁有更多的體力與精神來回答深奧的題目！";
		card_ability[7] = Ability_Time;
		card_frequency[7] = 3;
		card_img[7] = R.drawable.pic_home_time_3;
		card_prop_img[7] = R.drawable.ic_qa_time_3;
		
		card_name[8] = "知識超人";
		card_descript[8] = "知識超人在你最需要的幫助的時候，可以立刻感應到你的呼叫，"
				+ "飛到你的身邊為你解決深奧的問題！";
		// Cards 8 and 10 are the only ones with the rescue ability.
		card_ability[8] = Ability_Rescue;
		card_frequency[8] = 1;
		card_img[8] = R.drawable.pic_home_rescue_1;
		card_prop_img[8] = R.drawable.ic_qa_rescue_1;
		
		card_name[9] = "爆炸頭獅子";
		card_descript[9] = "人稱萬獸之王，與大部分貓科動物不同，獅子喜愛群體生活，"
				+ "爆炸頭獅子頭上有茂盛的鬃毛是最大的特徵，雖然雄獅子不太狩獵，"
				+ "但常扮演保護獅群的角色，爆炸頭獅子正是獅群的首領，"
				+ "帶領一家子在草原上自在生活。";
		card_ability[9] = Ability_Attack;
		card_frequency[9] = 6;
		card_img[9] = R.drawable.pic_home_attack_5;
		card_prop_img[9] = R.drawable.ic_qa_attack_5;
		
		card_name[10] = "萬能小博士";
		card_descript[10] = "萬能小博士可是博覽群書，上知天文下至地理，不管什麼樣的問題他都可以迅速回答，"
				+ "有了他的幫忙，你也可以感染到他的能力，成為一位聰明的小博士！";
		card_ability[10] = Ability_Rescue;
		card_frequency[10] = 2;
		card_img[10] = R.drawable.pic_home_rescue_2;
		card_prop_img[10] = R.drawable.ic_qa_rescue_2;
		
		// Writes cards 1 through 10 under the same key prefixes getInfo() reads, so the two must
		// be changed together.
		for(int i = 1; i <= 10; i++){
			gamedata.save("card_name_" + i, card_name[i]);
			gamedata.save("card_descript_" + i, card_descript[i]);
			gamedata.save("card_ability_" + i, card_ability[i]);
			gamedata.save("card_frequency_" + i, card_frequency[i]);
			gamedata.save("card_img_" + i, card_img[i]);
			gamedata.save("card_prop_img_" + i, card_prop_img[i]);
		}
		
	}
}
