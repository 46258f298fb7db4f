// Stand-in for the like button library's LikeButton, written from its callers: a heart image
// that toggles on click, without the library's animation.
package com.like;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import unnamed.LikeListener;
import unnamed.R;

public class LikeButton extends AppCompatImageView {
    private boolean liked;
    private LikeListener likeListener;

    public LikeButton(Context context) {
        this(context, null);
    }

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLiked(false);
        setOnClickListener(v -> {
            setLiked(!liked);
            if (likeListener != null) {
                if (liked) {
                    likeListener.liked(this);
                } else {
                    likeListener.unliked(this);
                }
            }
        });
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
        // Fixed app drawables stand in for the icons the library reads from its layout attributes,
        // which this stub ignores.
        setImageResource(liked ? R.drawable.ic_favorite_white_24dp : R.drawable.ic_favorite_border_white_24dp);
    }

    public boolean isLiked() {
        return liked;
    }

    public void setOnLikeListener(LikeListener likeListener) {
        this.likeListener = likeListener;
    }
}
