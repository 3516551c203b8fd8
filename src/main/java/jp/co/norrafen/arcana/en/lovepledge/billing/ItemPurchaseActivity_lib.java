package jp.co.norrafen.arcana.en.lovepledge.billing;

/**
 * アイテム購入処理ライブラリ(GameActivityが生成するのみ)
 */
public class ItemPurchaseActivity_lib {
}
