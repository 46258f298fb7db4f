// Stand-in for the like button library's listener interface, written from its callers.
package unnamed;

import com.like.LikeButton;

/**
 * Told when a LikeButton is liked or unliked by a click.
 */
public interface LikeListener {
    void liked(LikeButton likeButton);

    void unliked(LikeButton likeButton);
}
