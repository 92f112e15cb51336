/*
 * Holds a sticker's full PNG and thumbnail URLs together with the id and owner id of its photo.
 */
package anton.polstianka.vkcustomstickers.vk;

public class StickerObject {
	public String png;
	public String thumb;
	public int photoId = 0, photoOwnerId = 0;

	public StickerObject(String _png
			, String _thumb
			, int _photoId
			, int _photoOwnerId) {
		png = _png;
		thumb = _thumb;
		photoOwnerId = _photoOwnerId;
		photoId = _photoId;
	}
}
