/*
 * Routes item commands to an EqualizerItem owner. When the owner is pending, the command is its
 * own and tryAccept with 0 succeeds, it calls accept and then notifyStateChanged on the owner.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

final class CommandHandler implements ItemCommandListener {

	private EqualizerItem owner;

	CommandHandler(EqualizerItem owner) {
		this.owner = owner;
	}

	public final void commandAction(Command command, Item item) {
		if (EqualizerItem.isPending(owner)) {
			if (command == EqualizerItem.getCommand(owner)) {
				if (EqualizerItem.tryAccept(owner, 0)) {
					EqualizerItem.accept(owner);
					// Reached only after accept has run, so the notification follows the accepted
					// change.
					owner.notifyStateChanged();
				}
			}
		}
	}

}
