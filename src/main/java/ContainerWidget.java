/**
 * Finds the nearest LayerGroup by climbing through ContainerWidget parents. fireEvent passes the
 * widget to that group, and deactivate unregisters it there before the parent deactivation.
 */
public class ContainerWidget extends Widget {
   public void fireEvent() {
       LayerGroup group;
       //将事件交给所属的LayerGroup容器处理
      if ((group = this.getContainer2()) != null) {
         group.bubbleEvent(this);
      }

   }


   //沿父级递归查找所属的LayerGroup容器
   public final LayerGroup getContainer2() {
      LayerGroup group = null;
      Widget parent = super.getParent();
      // The climb stops at any other parent type, giving null, and then no event is sent.
      if (parent instanceof ContainerWidget) {
         group = ((ContainerWidget)parent).getContainer2();
      } else if (parent instanceof LayerGroup) {
         group = (LayerGroup)parent;
      }

      return group;
   }

   public final Widget getContainer() {
      return super.getContainer();
   }

   protected final void deactivate() {
      LayerGroup group;
      if ((group = this.getContainer2()) != null) {
         group.removeListener(this);
      }

      super.deactivate();
   }
}
