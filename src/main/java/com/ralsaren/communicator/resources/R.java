package com.ralsaren.communicator.resources;

public final class R
{
	private R()
	{
	}

	public final static class drawable
	{
		public final static int carret_style            = 0x7f010000;
		public final static int file_icon_notification  = 0x7f010001;
		public final static int message_icon_notification = 0x7f010002;
		public final static int messenger_icon_close    = 0x7f010003;
		public final static int messenger_icon_notification = 0x7f010004;

		private drawable()
		{
		}
	}

	public final static class id
	{
		public final static int popup               = 0x7f020000;

		private id()
		{
		}
	}

	public final static class layout
	{
		public final static int edittext            = 0x7f030000;
		public final static int popup               = 0x7f030001;

		private layout()
		{
		}
	}


	public final static class raw
	{
		public final static int moto_incoming_message = 0x7f050000;
		public final static int moto_message_delivery = 0x7f050001;
		public final static int test                = 0x7f050002;

		private raw()
		{
		}
	}

	public final static class xml
	{
		public final static int file_provider_paths = 0x7f080000;

		private xml()
		{
		}
	}
}
