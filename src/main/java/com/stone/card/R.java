package com.stone.card;

public final class R {
   public static final class styleable {
      public static final int[] card;
      public static final int card_bottomMarginTop = 0;
      public static final int card_itemMarginTop = 1;
      public static final int card_widthHeightRate = 2;
      public static final int card_yOffsetStep = 3;

      static {
         int[] attrs = new int[]{2130968654, 2130968836, 2130969223, 2130969235};
         card = attrs;
      }
   }

   public static final class id {
      public static final int cardfooter = 2131296345;
      public static final int cardheader = 2131296346;
   }
}
