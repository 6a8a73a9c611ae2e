/*
 * Scrolls a preprocessed block of text upward through a clipped view, keeping only one more line
 * than the view shows in a circular set of line slots. init splits the text through the renderer
 * and sizes the slots; it must run before scroll or paint. scroll moves the position and redraws
 * at most one slot each time the line number changes. paint draws the slots so that the newest
 * line sits at the bottom edge. Slots live either in one black off-screen image or as separate
 * per-line images whose black pixels are made transparent.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollingText {
   private String text;                //文本字符串
   private int viewX;                      //视图的x坐标
   private int viewY;                      //视图的y坐标
   private int lineHeight;                //行高，行间距
   private int viewWidth;                      //视图宽度
   private int viewHeight;                      //视图高度

   private int outputLines;                //输出行，显示在屏幕上的文本行数
   private int bufferLines;                //缓冲行，缓冲区文本的行数
   private int bufferHeight;                  //缓存区的高度
   private int bufferPos;                      //缓存区指针的位置
   private int scrollCount;                //向上卷动已卷过的行数
   private boolean wrapAround;       //超过文本末尾时，是否回到文本头部开始
   private boolean useLineImages;                //是否把行显示为图像，而不是文本行
   private short[] lineChars;                     //存放由loadText()方法返回的字符数据 
   private int lastLine;                      //上一行
   private int textLineTotal = 0;                   //文本的总行数
   private int scrollPos;                      //当前的y卷动坐标
   private Frame renderer = null;                     //文本描绘器
   private Image bufferImage;                     //缓存区图像
   private Image[] lineImages;                  //显示各个文本行的图像
   private Graphics bufferGraphics;               //缓存区的画面

   public final void init (String text , int viewX , int viewY , int viewWidth , int viewHeight , int lineHeight , Frame renderer , boolean wrapAround , boolean useLineImages)
   {
      this.text=text;//利用第1个参数设置文本
      this.viewX=viewX;//利用第2个参数设置视图x坐标
      this.viewY=viewY;//利用第3个参数设置视图y坐标
      this.lineHeight=lineHeight;//利用第6个参数设置行高
      this.viewWidth=viewWidth;//利用第4个参数设置视图宽度
      this.viewHeight=viewHeight;//利用第5个参数设置视图高度
      this.renderer=renderer;//利用第7个参数设置描绘器
      this.scrollCount=0;//初始化上滚行数为0
      this.wrapAround=wrapAround;//设置一个标记，决定当画面卷过最后且wrapAround为true时，是否回到最开始继续上卷；
      this.useLineImages=useLineImages;//指定一个标记，决定文本行是否转换成图形来描绘；
      // loadText is called three times here: once for the length and twice more inside the copy;
      // lineChars holds the copied result.
      lineChars = new short[this.renderer.loadText(this.text,this.viewWidth,0).length];//为文本字符数据数组申请内存
      System.arraycopy(this.renderer.loadText(this.text,this.viewWidth,0),0,lineChars,0,this.renderer.loadText(this.text,this.viewWidth,0).length);//对文本进行预处理，他会把长字符串拆成文字数组，并且做好自动换行
      //第1个参数是要进行预处理的文字
      //第2个参数是视图的宽度，用于在预处理时判断是否需要换行
      textLineTotal=lineChars[0];//textLineTotal取返回数组的第1个元素，即整篇文章的行数；
      // Rounds the view height to the nearest whole number of lines: a view of 100 with lines of
      // 16 gives (100+8)/16=6, so there are 7 buffer lines and the buffer is 112 pixels high.
      outputLines=(this.viewHeight+this.lineHeight/2)/this.lineHeight;//设置需要显示的文本行数
      bufferLines=outputLines+1;//设置缓冲区的行数
      bufferHeight = bufferLines*this.lineHeight;//根据缓冲区行数设置缓冲区高度
      clear();
      System.out.println("Init circular buffer............ " + "\nOutput line: " + outputLines +"\nBuffer line: " + bufferLines +"\nPos X: " + this.viewX + "\nPos Y:" + this.viewY +"\nLine height: " + this.lineHeight + "\nText line total: " + textLineTotal);
      //把缓冲区实例化为一个Image(图像)对象，如果选择的是用图片来代表文本行的话，就不需要创建缓冲区，
      //但要把用来存放图片的Image对象数组（显示各个文本行的图像用）进行实例化
      if (!this.useLineImages)
      {
         bufferImage = Image.createImage(this.viewWidth,bufferHeight);
         bufferGraphics = bufferImage.getGraphics();
         bufferGraphics.setColor(0x000000);
         bufferGraphics.fillRect(0, 0,this.viewWidth,bufferHeight);
      } else
      {
         lineImages = new Image[bufferLines];
         for (int i = 0; i<bufferLines; i++ )
            clearLine(i);
      }
   }
   //speed参数是卷动速度
   public final void scroll(int speed)
   {
      // A negative speed scrolls back toward the start.
      scrollPos += speed;
      if (scrollPos<0)
      {
         if(wrapAround)
         {//无论wrapAround取何值，卷到开头之前都把卷动位置设为0
            scrollPos=0;
         } else
         {
            scrollPos=0;
         }
      } else if (scrollPos> (textLineTotal+outputLines) *lineHeight)
      {
         if (wrapAround)
         {
            clear();
         } else
         {
            scrollPos=(textLineTotal+outputLines) *lineHeight;//文本卷到头时的y卷动坐标
         }
      }

      int line=scrollPos/lineHeight;
      bufferPos=line%bufferLines;
      // Moving forward fills the slot with the line entering at the bottom, or blanks it past the
      // end of the text. Only one slot is written per call, so a jump of more than one line leaves
      // the skipped slots as they were.
      if(line> lastLine )
      {
         if(line < textLineTotal && line>=0)
         {
            renderLine(line,bufferPos);
         } else
         {
            clearLine(bufferPos);
         }
      } else if (line < lastLine)
      {
         if(line>= (bufferLines-1) && line<= (textLineTotal+bufferLines))
         {
            renderLine(line-bufferLines+1,(bufferPos+1)%bufferLines);
         } else
         {
            clearLine((bufferPos+1)%bufferLines);
         }
      }
      lastLine=line;
   }

   public final void paint(Graphics g)
   {
      int painterY = scrollPos%lineHeight;
      // The clip stays set on g after this method returns.
      g.setClip(viewX,viewY,viewWidth,viewHeight);
      if (!useLineImages)
      {
         // The first copy puts slot bufferPos at the bottom edge, raised by painterY. The second
         // copy, one buffer height higher, shows the slots after bufferPos, which hold older
         // lines, above them, so the circular buffer reads as one continuous strip.
         g.drawImage(bufferImage,viewX,viewY+viewHeight-bufferPos*lineHeight-painterY,0);
         g.drawImage(bufferImage,viewX,viewY+viewHeight-bufferHeight-bufferPos*lineHeight-painterY,0);
      } else
      {
         // Per-line images use the same layout: slots up to bufferPos are placed from the bottom
         // edge and the later slots one buffer height higher; null slots are skipped.
         for (int i=0; i<=bufferPos; i++) {
            if (lineImages[i]!=null)
               g.drawImage(lineImages[i],viewX,viewY+viewHeight+(i-bufferPos)*lineHeight-painterY,0);
         }
         for (int i=bufferPos+1; i<bufferLines; i++) {
            if (lineImages[i]!=null)
               g.drawImage(lineImages[i],viewX,viewY+viewHeight-bufferHeight+(i-bufferPos)*lineHeight-painterY,0);
         }
      }
   }

   private void renderLine(int line, int bufferPos)
   {
      // Clearing first removes what the slot held from its previous line.
      clearLine(bufferPos);
      if (!useLineImages)
      {
         this.renderer.drawLine(bufferGraphics,text,lineChars,viewWidth/2,bufferPos*lineHeight,line,1,Graphics.TOP|Graphics.HCENTER);
      } else
      {
         Image workImage = Image.createImage(viewWidth,lineHeight);
         Graphics workGraphics = workImage.getGraphics();

         workGraphics.setColor(0x000000);
         workGraphics.fillRect(0, 0, viewWidth, lineHeight);
         this.renderer.drawLine(workGraphics,text,lineChars, viewWidth/2,lineHeight/2,line,1,Graphics.VCENTER|Graphics.HCENTER);
         int [] argbData = new int[viewWidth * lineHeight];
         workImage.getRGB(argbData, 0, viewWidth,0,0,viewWidth,lineHeight);

         // 黑色像素变为完全透明
         for (int i=0; i< argbData.length; i++)
         {
            // Any pixel with zero RGB becomes fully transparent whatever its alpha, including
            // black pixels the renderer drew as part of the text.
            if ((argbData[i]&0xffffff) == 0)
            {
               argbData[i]=0;
            }
         }
         lineImages[ bufferPos ] = Image.createRGBImage(argbData,viewWidth,lineHeight,true);
      }
   }

   private void clearLine(int bufferPos)
   {
      if (!useLineImages)
      {
         bufferGraphics.setColor(0x000000);
         bufferGraphics.fillRect(0, bufferPos*lineHeight, viewWidth, lineHeight);
      } else
      {
         // A null slot is skipped by paint, so it shows as empty.
         lineImages[ bufferPos ]=null;
      }
   }

   private void clear()
   {
      // In per-line image mode bufferGraphics is null, so only the position fields are reset and
      // the line images stay.
      if (bufferGraphics!=null)
      {
         bufferGraphics.setColor(0x000000);
         bufferGraphics.fillRect(0,0,viewWidth,bufferHeight);
      }
      bufferPos=0;
      lastLine=-1;
      scrollPos =0;
   }
}
