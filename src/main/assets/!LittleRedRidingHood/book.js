// Little Red Riding Hood, after the Brothers Grimm. The pictures are plain placeholders.
bookData = {
    title: 'Little Red Riding Hood',
    presents: 'Presents found: ',
    more: 'More books',
    moreURL: 'http://goto.publisher.example/more/books',
    cover: {colour: '#C62828', round: true, text: ''},
    info: {colour: '#5D4037', text: 'A tale told by the Brothers Grimm. '},
    pages: [
        {colour: '#C62828', round: true,
            text: 'Once upon a time there was a little girl who always wore a red velvet cap, so everyone called her Little Red Riding Hood.'},
        {colour: '#8D6E63',
            text: 'Her mother gave her cake and wine to take through the wood to her grandmother, who was ill.'},
        {colour: '#2E7D32', round: true,
            text: 'In the wood she met a wolf. He asked where she was going, then ran ahead to the grandmother\'s house.'},
        {colour: '#616161',
            text: 'The wolf swallowed the grandmother, put on her cap and lay down in her bed. "What a big mouth you have!" said the girl.'},
        {colour: '#1565C0', round: true,
            text: 'A huntsman heard the wolf snoring, cut him open and set Little Red Riding Hood and her grandmother free.'}
    ]
};
